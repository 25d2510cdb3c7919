/*
 * Shows a list of FabItem entries in a sheet and turns a tap on an entry into the launch of a
 * record-creation activity. onCreateViewHolder gives each holder a click callback. That callback
 * hides the sheet, waits 400 ms on a Handler, and then either requests the camera permission
 * through Dexter or starts NewRecordActivity directly. The shared items list is read at bind time,
 * at click time and again when the delayed task runs. The context must be an Activity, because the
 * delayed task casts it.
 */
package com.jalrator.barolo.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.jalrator.barolo.R;
import com.jalrator.barolo.main.model.FabItem;
import com.jalrator.barolo.records.activity.CreditCardCameraActivity;
import com.jalrator.barolo.records.activity.NewRecordActivity;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.widget.CustomFab;

import java.util.ArrayList;

public class FabAdapter extends RecyclerView.Adapter {
    private static final String TAG = "FabAdapter";
    /**
     * The list is public and held by reference, and every count and lookup reads it live. Changes
     * made from outside only reach the RecyclerView after a notify call on this adapter.
     */
    public ArrayList<FabItem> items;
    MaterialSheetFab sheet;
    Context context;
    private CustomFab fab;


    public FabAdapter(Context ctx, ArrayList<FabItem> items, MaterialSheetFab sheet, CustomFab fab) {
        this.context = ctx;
        this.fab = fab;
        this.sheet = sheet;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fab_menu_item, parent, false);
        return new FabViewHolder(view, new IMyViewHolderClicks() {
            @Override
            public void onItemClick(View caller, final int position) {

                // position is the holder's adapter position at the moment of the click.
                final FabItem item = items.get(position);

                if (item != null) {
                    // The sheet starts hiding at once, while the launch below waits 400 ms.
                    sheet.hideSheet();

                    // new Handler() uses the calling thread's looper. For a click that is the main
                    // thread, so run executes there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // The branch test reads the item at position when the task runs, while
                            // the extras come from item, captured at click time. Both are the same
                            // object unless the list changed in between.
                            FabItem current = items.get(position);

                            Activity activity = (Activity) context;
                            // Only items whose iconResId equals 7 take the camera path. All other
                            // items open NewRecordActivity with no permission request.
                            if (current.iconResId == 7) {
                                requestCameraPermission(activity, item);
                            } else {
                                startRecordActivity(activity, NewRecordActivity.class, item);
                            }

                        }
                    }, 400);
                }

            }
        });
    }

    /**
     * If the CAMERA permission is granted, CreditCardCameraActivity opens. If it is denied, a
     * toast is shown and NewRecordActivity opens with the same item, so a tap always ends in some
     * record activity.
     */
    private void requestCameraPermission(final Activity activity, final FabItem item) {
        Dexter.withActivity(activity).withPermission(android.Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        startRecordActivity(activity, CreditCardCameraActivity.class, item);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(context, R.string.rationale_camera_qr, Toast.LENGTH_SHORT).show();
                        startRecordActivity(activity, NewRecordActivity.class, item);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Goes straight on to the system permission dialog without showing any
                        // custom rationale.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Both launch paths share these three extras, so the started activity gets the same keys
     * whichever class it is. The result comes back to the activity's onActivityResult with request
     * code 126.
     */
    private static void startRecordActivity(Activity activity, Class activityClass, FabItem item) {
        Intent i = new Intent(activity, activityClass);
        i.putExtra("RECORD_TYPE_TITLE", item.label);
        i.putExtra("RECORD_TYPE_ID", item.iconResId);
        // subtitle serves as the icon name here and in onBindViewHolder.
        i.putExtra("RECORD_DEFAULT_ICON_NAME", item.subtitle);
        // Disable the animation
        activity.overridePendingTransition(0, 0);
        activity.startActivityForResult(i, 126);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FabViewHolder myHolder = (FabViewHolder) holder;
        FabItem item = items.get(position);
        // The item's subtitle is passed to Util.setIconByName as the icon name, and label becomes
        // the title text.
        Util.setIconByName(context, item.subtitle, myHolder.icon);
        myHolder.title.setText(item.label);
    }


    /**
     * Only the container view takes clicks, not the whole row. Each click is forwarded with the
     * holder's current adapter position.
     */
    static final class FabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public AppCompatImageView icon;
        public LinearLayout container;
        public IMyViewHolderClicks clickListener;

        public FabViewHolder(View itemView, IMyViewHolderClicks clickListener) {
            super(itemView);
            this.clickListener = clickListener;
            container = itemView.findViewById(R.id.fab_item_container);
            title = itemView.findViewById(R.id.fab_item_title);
            icon = itemView.findViewById(R.id.fab_item_icon);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }

}
