/*
 * Shows one side of a card photo attachment as a plain image with no controls. newInstance stores
 * the side and the attachment file name. onCreateView builds a path under the app's files
 * directory from that name, decodes the bytes from Util.readAndDecryptFile into a bitmap and shows
 * it. onDestroyView recycles that bitmap and releases the view bindings.
 */
package com.jalrator.barolo.records.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.jalrator.barolo.R;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;

public class CreditCardFragment extends Fragment {

    @BindView(R.id.detail_cc_image)
    ImageView mImage;

    private Unbinder mUnbinder;

    /**
     * Only position 1 selects BACK. Every other position, 0 or otherwise, keeps FRONT.
     */
    public static CreditCardFragment newInstance(final int position, Attachment ccAttachment) {
        final CreditCardFragment fragment = new CreditCardFragment();
        Constants.CC_PHOTO_SIDES sideNum = Constants.CC_PHOTO_SIDES.FRONT;

        switch (position) {
            case 1:
                sideNum = Constants.CC_PHOTO_SIDES.BACK;
                break;
        }
        final Bundle args = new Bundle();
        args.putSerializable("CC_TYPE", sideNum);
        args.putString("CC_DATA", ccAttachment.getAttachmentFileName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        View view;
        Bundle args = getArguments();
        final String ccDataPath = getActivity().getFilesDir().getAbsolutePath() + "/mSecure5/attachments/"
                + args.getString("CC_DATA");

        view = inflater.inflate(R.layout.detail_cc_view, container, false);
        // The Unbinder is kept so that onDestroyView can clear the binding.
        mUnbinder = ButterKnife.bind(this, view);


        if (ccDataPath != null && ccDataPath.length() > 0) {
            byte[] decodedBytes = Util.readAndDecryptFile(ccDataPath, Util.getHeuristicsPrefix(getActivity()));
            Bitmap bm = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            mImage.setImageBitmap(bm);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // This runs each time the view is torn down, so the bitmap is recycled once per view. The
        // next onCreateView decodes the file again.
        if (mImage != null) {
            Drawable d = mImage.getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                if (b != null) {
                    b.recycle();
                }
            }
        }
        // Unbinding sets mImage to null. Clearing mUnbinder stops a repeated call from unbinding
        // twice.
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
        super.onDestroyView();
    }
}
