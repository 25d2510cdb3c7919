/*
 * Shows one side of a card photo attachment in a page with a remove control. newInstance stores
 * the side and the attachment file name in the arguments. onCreateView builds a path under the
 * app's files directory from that name, decodes the bytes from Util.readAndDecryptFile into a
 * bitmap and shows it. Tapping the remove control opens a confirmation dialog whose delete button
 * calls saveRecord on the hosting record activity. The bitmap is recycled in onDestroy.
 */
package com.jalrator.barolo.records.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.records.RecordActivity;
import com.jalrator.barolo.records.activity.EditRecordActivity;
import com.jalrator.barolo.records.activity.NewRecordActivity;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;

public class CCFragment extends Fragment implements View.OnClickListener {

    private ImageView imageView;
    private FrameLayout removeImageLayout;
    private final float cardAspectRatio = 1.588f;

    public CCFragment() {
        super();
    }


    /**
     * Maps the pager position to a side: 0 gives FRONT, 1 gives BACK, and any other value, such as
     * 2, keeps the FRONT default. ccAttachment must not be null, because its file name is read
     * here.
     */
    public static CCFragment newInstance(int position, Attachment ccAttachment) {

        CCFragment fragment = new CCFragment();
        Constants.CC_PHOTO_SIDES sideNum = Constants.CC_PHOTO_SIDES.FRONT;

        switch (position) {
            case 0:
                sideNum = Constants.CC_PHOTO_SIDES.FRONT;

                break;
            case 1:
                sideNum = Constants.CC_PHOTO_SIDES.BACK;
                break;
        }

        Bundle args = new Bundle();
        args.putSerializable("CC_TYPE", sideNum);
        args.putString("CC_DATA", ccAttachment.getAttachmentFileName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A retained fragment skips onDestroy when its activity is recreated for a configuration
        // change, so the bitmap recycled there is freed only when the fragment itself goes away.
        setRetainInstance(true);
        final Bundle args = getArguments();
        final String ccDataPath = getActivity().getFilesDir().getAbsolutePath() + "/mSecure5/attachments/"
                + args.getString("CC_DATA");


        View view;
        view = inflater.inflate(R.layout.cc_view_fragment, container, false);
        imageView = (ImageView) view.findViewById(R.id.cc_image);
        if (ccDataPath != null && ccDataPath.length() > 0) {
            // The prefix from Util.getHeuristicsPrefix is passed along with the path.
            // BitmapFactory returns null for bytes it cannot decode, which leaves the image view
            // empty.
            byte[] decodedBytes = Util.readAndDecryptFile(ccDataPath, Util.getHeuristicsPrefix(getActivity()));
            Bitmap bm = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            imageView.setImageBitmap(bm);
        }

        removeImageLayout = (FrameLayout) view.findViewById(R.id.cc_remove_image);
        removeImageLayout.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        // The host must be a NewRecordActivity or an EditRecordActivity. Any other activity makes
        // this cast throw ClassCastException.
        final RecordActivity activity = (getActivity() instanceof NewRecordActivity) ? (NewRecordActivity) getActivity() : (EditRecordActivity) getActivity();

        switch (v.getId()) {
            case R.id.cc_remove_image:
                Util.createAlertDialog(activity, null,
                        getString(R.string.cc_photos_warning_msg), getString(R.string.delete_str), getString(R.string.cancel_str),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirming button only hands off to the host's saveRecord.
                                // The cancel button only dismisses the dialog.
                                activity.saveRecord();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, false, false).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (imageView != null) {
            Drawable d = imageView.getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                // Recycling frees the pixel memory at once. The image view still holds the bitmap,
                // so it must not be drawn again after this.
                b.recycle();
            }
        }
        super.onDestroy();
    }
}
