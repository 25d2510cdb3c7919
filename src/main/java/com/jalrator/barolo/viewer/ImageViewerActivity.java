/*
 * Full-screen, swipeable pager over a list of image paths. The list and the starting position come
 * from the intent on first launch, and from saved state after recreation. A memory-bounded LRU
 * cache of decoded bitmaps lives here; page fragments read it through getCachedBitmap and add
 * entries to it directly. The toolbar title shows the one-based page number and the total, and it
 * is updated on every page change. When the activity is destroyed, every cached bitmap is
 * recycled.
 */
package com.jalrator.barolo.viewer;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.records.adapter.ImageViewerAdapter;
import com.jalrator.barolo.util.helper.DepthPageTransformer;
import com.jalrator.barolo.util.helper.widget.TitleTextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Swipeable viewer activity to preview existing image notes
 */

public class ImageViewerActivity extends RootCompatActivity {

    private static final String TAG = "ImageViewerActivity";

    @BindView(R.id.image_viewer)
    ViewPager mImageSlider;

    @BindView(R.id.toolbar_title)
    TitleTextView mTitleText;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private ArrayList<String> imagePaths;

    private ImageViewerAdapter adapter;

    private int position;

    /**
     * Package-private so page fragments can put entries directly; keys are file paths and sizes
     * are measured in kilobytes. It is null until onCreate runs.
     */
    LruCache<String, Bitmap> imageCache;

    public ImageViewerActivity() {
    }

    /**
     * Returns null on a miss; it must not be called before onCreate has created the cache.
     */
    public final Bitmap getCachedBitmap(String path) {
        return imageCache.get(path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setElevation(0);

        // maxMemory is in bytes, so this is the heap limit in kilobytes. For example, a 256 MB
        // heap gives 262144, and the cache below gets 32768 KB.
        int memClass = (int)(Runtime.getRuntime().maxMemory()/1024);

        final int cacheSize = memClass/8;

        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected final int sizeOf(String key, Bitmap value) {
                // Must use the same unit as cacheSize. For example, a 1920x1080 bitmap at 4 bytes
                // per pixel is 8294400 bytes, which counts as 8100.
                return value.getByteCount() / 1024;
            }
        };

        int visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // The sticky immersive flag exists only from KitKat on; older versions get plain
        // fullscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            visibilityFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);

        if(savedInstanceState == null) {
            imagePaths =
                    getIntent().getStringArrayListExtra("IMAGES_PATH");
            position = getIntent().getIntExtra("POS", 0);
        }
        else
        {
            imagePaths = savedInstanceState.getStringArrayList("IMAGES_PATH");
            position = savedInstanceState.getInt("POS", 0);
        }

        // position is zero-based, so position 2 with five paths shows 3, then the of_str text,
        // then 5.
        if(imagePaths != null)
            mTitleText.setText((position + 1) + " " + getString(R.string.of_str)
                    + " " + imagePaths.size());

        // Keeps five pages on each side of the current one alive, so swiping back does not rebuild
        // them.
        mImageSlider.setOffscreenPageLimit(5);
        // An empty or missing list leaves the pager without an adapter.
        if(imagePaths != null && imagePaths.size() > 0)
        {
            adapter = new ImageViewerAdapter(getSupportFragmentManager(), imagePaths);
            mImageSlider.setPageTransformer(true, new DepthPageTransformer());
            mImageSlider.setAdapter(adapter);
            mImageSlider.setCurrentItem(position);
        }

        mImageSlider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {

            }

            @Override
            public final void onPageSelected(int position) {
                // Stored so onSaveInstanceState can reopen the same page after recreation.
                ImageViewerActivity.this.position = position;
                mTitleText.setText((position + 1) + " " + getString(R.string.of_str)
                        + " " + imagePaths.size());
            }

            @Override
            public final void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(imageCache != null && imageCache.size() > 0)
        {
            // The snapshot is a copy, so looping is unaffected by cache changes. Recycled bitmaps
            // cannot be drawn again.
            for(Map.Entry<String, Bitmap> entry : imageCache.snapshot().entrySet())
                entry.getValue().recycle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys onCreate reads when savedInstanceState is non-null.
        outState.putStringArrayList("IMAGES_PATH", imagePaths);
        outState.putInt("POS", position);
    }

}
