/*
 * Shows one image, whose path arrives in the fragment arguments, in a zoomable view fitted to the
 * screen. newInstance stores the path under "IMAGE_PATH", and onCreateView reads it back. The
 * fragment first asks the hosting ImageViewerActivity for a cached bitmap. On a miss it reads and
 * decrypts the file on a background thread, decodes a scaled bitmap, adds it to the activity's
 * cache, and posts it to the view on the UI thread.
 */
package com.jalrator.barolo.viewer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.ImageUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * Swipeable viewer fragment to display existing image notes
 */

public class ImageViewFragment extends Fragment {

    private static final String TAG = "com.jalrator.barolo" +
            ".viewer.ImageViewFragment";
    private Bitmap bitmap;
    private ImageViewerActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast fails if the fragment is hosted by any other activity, since the shared bitmap
        // cache lives there.
        activity = (ImageViewerActivity) getActivity();
        // Read here on the UI thread and captured for the worker thread, which passes it to the
        // decrypt call.
        final String passwd = Util.getHeuristicsPrefix(getActivity());

        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout
                .image_viewer_item, container, false);
        final String imagePath = getArguments().getString("IMAGE_PATH");

        final ImageViewTouch imageView = (ImageViewTouch)
                contentView.findViewById(R.id.image_view);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType
                .FIT_TO_SCREEN);

        bitmap = activity.getCachedBitmap(imagePath);
        // A recycled bitmap can no longer be drawn, so it is treated like a cache miss and decoded
        // again.
        if(bitmap == null || bitmap.isRecycled()) {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    byte[] bytes = Util.readAndDecryptFile(imagePath, passwd);
                    // If decoding yields null, nothing is cached and the view stays empty.
                    bitmap = ImageUtil.decodeScaledBytes(bytes);
                    if(bitmap != null)
                    {
                        // Another page may have cached the same path meanwhile; in that case the
                        // existing entry is kept and this bitmap is only displayed.
                        if(activity.getCachedBitmap(imagePath) == null)
                            activity.imageCache.put(imagePath, bitmap);
                        // Views may only be touched on the UI thread, so the bitmap is handed over
                        // through the view's message queue.
                        imageView.post(new Runnable() {
                            @Override
                            public final void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }).start();
        }
        else
            imageView.setImageBitmap(bitmap);

        return contentView;
    }

    /**
     * Get a new instance of the fragment
     * @param imagePath path of the image file
     * @return fragment to display the image
     */
    public static ImageViewFragment newInstance(String imagePath) {

        Bundle args = new Bundle();
        args.putString("IMAGE_PATH", imagePath);

        ImageViewFragment frag = new ImageViewFragment();
        frag.setArguments(args);

        return frag;
    }

}
