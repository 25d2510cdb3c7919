/*
 * Photographs the front and then the back of a card with the legacy Camera API. Each shot is
 * cropped to the frame drawn over the preview and stored in DataHolder under "CC_FRONT" or
 * "CC_BACK". The camera is opened in onResume and released in onPause; whichever of onResume or
 * surfaceCreated finds both a camera and a valid surface starts the preview, and surfaceChanged
 * reconfigures it. `currentSide` chooses the image view, DataHolder key and title for each
 * capture. When not launched with the NewRecordActivity or EditRecordActivity extra, skipping, a
 * missing camera or a finished back shot starts NewRecordActivity for a credit-card record;
 * otherwise a result goes back to the caller.
 */
package com.jalrator.barolo.records.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.DataHolder;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class CreditCardCameraActivity extends AppCompatActivity implements SurfaceHolder.Callback,
        View.OnClickListener, View.OnTouchListener {

    private final static String TAG = CreditCardCameraActivity.class.getSimpleName();
    /**
     * Card width divided by height; the thumbnails, the overlay and the crop all derive their
     * heights from it.
     */
    private final float cardAspectRatio = 1.588f;

    @BindView(R.id.cc_view_surface_view)
    SurfaceView mPreview;
    @BindView(R.id.cc_camera_overlay)
    FrameLayout mOverlay;
    @BindView(R.id.cc_view_skip)
    CustomAppCompatTextView mSkip;
    @BindView(R.id.cc_view_title)
    CustomAppCompatTextView mViewTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.cc_view_take_photo)
    AppCompatImageView mTakePhoto;
    @BindView(R.id.cc_action_container)
    LinearLayout mContainer;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private int cameraOrientation;
    /**
     * True when either record-screen extra is set; it hides Skip and makes every exit return a
     * result instead of starting NewRecordActivity.
     */
    private boolean launchedFromRecord = false;
    /**
     * Set by configureCamera; the capture callback crops using its shorter edge.
     */
    private Camera.Size previewSize;

    /**
     * Which side the next capture fills; it is saved and restored under "WHICH".
     */
    private Constants.CC_PHOTO_SIDES currentSide = Constants.CC_PHOTO_SIDES.FRONT;

    /**
     * Set while takePicture is in flight, which makes onTouch ignore the button; cleared after the
     * front shot's delayed preview restart, after the back shot, or in onPause.
     */
    private boolean capturing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_card_camera);
        ButterKnife.bind(this);

        ImageView firstImage = (ImageView) findViewById(R.id.cc_front),
                secondImage = (ImageView) findViewById(R.id.cc_back);

        // Two thumbnails sit side by side: screen width minus 48dp, halved, then divided by the
        // ratio. For example, a 1080 px width and 144 px from dpToPx(48) give (1080-144)/2/1.588 ≈
        // 294 px.
        int height = (int) ((Util.getScreenWidth(CreditCardCameraActivity.this) - SizeHelper.dpToPx(48, this)) / 2 / cardAspectRatio);
        firstImage.getLayoutParams().height = height;
        secondImage.getLayoutParams().height = height;

        if (getIntent() != null) {
            // Either extra marks a launch from a record screen.
            launchedFromRecord = getIntent().getBooleanExtra("NewRecordActivity", false);
            if (!launchedFromRecord)
                launchedFromRecord = getIntent().getBooleanExtra("EditRecordActivity", false);
        }

        if (launchedFromRecord)
            mSkip.setVisibility(View.INVISIBLE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSkip.setOnClickListener(this);
        mTakePhoto.setOnTouchListener(this);

        int color = getResources().getColor(R.color.colorAccent);
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.camera_iris, getTheme());
        drawable.setTint(color);
        mTakePhoto.setImageDrawable(drawable);

        surfaceHolder = mPreview.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers are needed for camera preview on old API levels and ignored on newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Does nothing without a camera, and reconfigures the camera on every start; a failure is only
     * logged and leaves the preview off.
     */
    private void startPreview(SurfaceHolder surfaceHolder) {
        if (camera == null)
            return;

        try {
            configureCamera();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            LogUtil.logDebug("could not start the preview: " + e.getMessage());
        }
    }

    private void stopPreview() {
        if (camera == null)
            return;

        try {
            camera.stopPreview();
        } catch (Exception e) {
            LogUtil.logDebug("tried to stop a non-existent preview");
        }
    }

    /**
     * Takes the first supported preview size, in the device's list order, for which applying it as
     * both picture and preview size succeeds; sizes that make setParameters throw are skipped.
     */
    private void configureCamera() {
        Camera.Parameters cameraParameters = camera.getParameters();
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();

        for (Camera.Size size : sizes) {
            try {
                cameraParameters.setPictureSize(size.width, size.height);
                cameraParameters.setPreviewSize(size.width, size.height);
                camera.setParameters(cameraParameters);
                previewSize = size;
                break;
            } catch (Exception e) { /* We ignore the errors */ }
        }
        if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // Checked after auto, so continuous-picture focus wins when the device supports both.
        if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        if (cameraParameters.getSupportedPictureFormats().contains(ImageFormat.JPEG))
            cameraParameters.setPictureFormat(ImageFormat.JPEG);
        if (cameraParameters.isZoomSupported())
            cameraParameters.setZoom(0);
        cameraParameters.setJpegQuality(100);
        camera.setParameters(cameraParameters);

        // Match the preview orientation to the current display rotation
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Orientation info is read for camera ID 0.
        Camera.getCameraInfo(0, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:    degrees = 0;   break;
            case Surface.ROTATION_90:   degrees = 90;  break;
            case Surface.ROTATION_180:  degrees = 180; break;
            case Surface.ROTATION_270:  degrees = 270; break;
        }

        // A front camera's image is mirrored, so its angle is summed and then negated. For
        // example, orientation 270 at rotation 0 gives 270, then (360-270)%360 = 90; a back camera
        // with orientation 90 at rotation 90 gives (90-90+360)%360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraOrientation = (info.orientation + degrees) % 360;
            cameraOrientation = (360 - cameraOrientation) % 360;
        } else {
            cameraOrientation = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(cameraOrientation);

        FrameLayout.LayoutParams overlayParams = (FrameLayout.LayoutParams) mOverlay.getLayoutParams(),
            containerParams = (FrameLayout.LayoutParams) mContainer.getLayoutParams();

        // The overlay height is the display width minus 16dp, divided by the ratio, less 24dp. For
        // example, 1080 px with 48 px and 72 px from dpToPx gives (1032/1.588 ≈ 649) - 72 = 577.
        overlayParams.height = (int) ((getResources().getDisplayMetrics().widthPixels - SizeHelper.dpToPx(16, this)) / cardAspectRatio);
        overlayParams.height -= SizeHelper.dpToPx(24, this);
        mOverlay.setLayoutParams(overlayParams);

        // Move action container under camera preview
        containerParams.topMargin = overlayParams.height + SizeHelper.dpToPx(16, this);
        mContainer.setLayoutParams(containerParams);
    }

    @Override
    protected void onPause() {
        // The camera is released on pause so other apps can open it, and `capturing` is reset so
        // the button works again after resume.
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
            capturing = false;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (camera == null) {
            try {
                // Camera.open throws RuntimeException when the camera is busy or unavailable, and
                // returns null on devices without a back camera; both cases lead to the fallback
                // below.
                camera = Camera.open();
            } catch (RuntimeException e) {
                camera = null;
            }

            if (camera == null) {
                if (!launchedFromRecord) {
                    Intent intent = new Intent(CreditCardCameraActivity.this, NewRecordActivity.class);
                    intent.putExtra("RECORD_TYPE_TITLE", "Credit Card");
                    intent.putExtra("RECORD_TYPE_ID", 7);
                    intent.putExtra("RECORD_DEFAULT_ICON_NAME", "creditcard");
                    startActivityForResult(intent, 126);
                } else {
                    setResult(RESULT_CANCELED);
                }

                finish();
            } else if (Build.VERSION.SDK_INT > 16)
                camera.enableShutterSound(true);
        }

        // On a resume after pause the surface is already valid and surfaceCreated won't fire
        // again, so the preview is restarted here.
        if (camera != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())
            startPreview(surfaceHolder);

        super.onResume();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        startPreview(surfaceHolder);
    }

    /**
     * A surface change stops the preview, recomputes orientation and layout, then starts it again.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        if (camera == null)
            return;
        stopPreview();
        configureCamera();
        startPreview(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        stopPreview();
    }

    @Override
    public void onClick(View v) {
        // Skip acts only while a camera is open; it releases the camera before leaving.
        if (v.getId() == R.id.cc_view_skip && camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;

            if (!launchedFromRecord) {
                Intent intent = new Intent(CreditCardCameraActivity.this, NewRecordActivity.class);
                intent.putExtra("RECORD_TYPE_TITLE", "Credit Card");
                intent.putExtra("RECORD_TYPE_ID", 7);
                intent.putExtra("RECORD_DEFAULT_ICON_NAME", "creditcard");
                startActivityForResult(intent, 126);
            } else {
                setResult(RESULT_CANCELED);
            }

            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        savedState.putSerializable("WHICH", currentSide);

        super.onSaveInstanceState(savedState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Constants.CC_PHOTO_SIDES savedSide = (Constants.CC_PHOTO_SIDES) savedInstanceState.getSerializable("WHICH");
        if (savedSide != null)
            currentSide = savedSide;

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // During a capture every touch on the button is consumed without effect.
        if (capturing)
            return true;

        // A press shrinks the button and a release restores its size and fires the capture; other
        // actions return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ObjectAnimator.ofPropertyValuesHolder(v,
                        PropertyValuesHolder.ofFloat("scaleX", 0.85f),
                        PropertyValuesHolder.ofFloat("scaleY", 0.85f))
                        .setDuration(200).start();
                break;

            case MotionEvent.ACTION_UP:
                ObjectAnimator.ofPropertyValuesHolder(v,
                        PropertyValuesHolder.ofFloat("scaleX", 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 1f))
                        .setDuration(200).start();

                if (camera != null) {
                    capturing = true;
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public final void onPictureTaken(byte[] bytes, Camera camera) {
                            // The crop matches the overlay: shorter preview edge minus 16dp,
                            // height by the ratio, offset 8dp left and 16dp top. For example, a
                            // 1280×720 preview with 48 px from dpToPx(16) gives 672×423.
                            int width = previewSize.width > previewSize.height ? previewSize.height : previewSize.width;
                            width -= SizeHelper.dpToPx(16, CreditCardCameraActivity.this);
                            int height = (int) (width / cardAspectRatio);
                            int marginLeft = SizeHelper.dpToPx(8, CreditCardCameraActivity.this);
                            int marginTop = SizeHelper.dpToPx(16, CreditCardCameraActivity.this);

                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length),
                                cropped;

                            // We need to crop the card, then scale it down to save memory
                            // Or we're gonna run into outofmemory
                            cropped = Bitmap.createBitmap(Util.rotateBitmap(bitmap, cameraOrientation), marginLeft, marginTop, width, height);

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // After the PNG round trip, the bitmap is decoded at half width and
                            // height; 672×423 comes back at about 336×212.
                            options.inSampleSize = 2;

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            cropped.compress(Bitmap.CompressFormat.PNG, 75, stream);

                            bytes = stream.toByteArray();

                            Bitmap filtered = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                            // Only `filtered` is kept; it is the bitmap both shown and stored.
                            bitmap.recycle();
                            cropped.recycle();

                            ImageView view = currentSide == Constants.CC_PHOTO_SIDES.FRONT ? (ImageView) findViewById(R.id.cc_front) : (ImageView) findViewById(R.id.cc_back);
                            view.setImageBitmap(filtered);

                            stopPreview();

                            // After the front shot the side switches to back, and the preview
                            // restarts a second later so the thumbnail can be seen; only then is
                            // `capturing` cleared.
                            if (currentSide == Constants.CC_PHOTO_SIDES.FRONT) {
                                DataHolder.getInstance().put("CC_FRONT", filtered);
                                currentSide = Constants.CC_PHOTO_SIDES.BACK;
                                updateTitle();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startPreview(surfaceHolder);
                                        capturing = false;
                                    }
                                }, 1000);
                            } else {
                                DataHolder.getInstance().put("CC_BACK", filtered);

                                // After the back shot the camera is released here, since the
                                // screen is finishing.
                                CreditCardCameraActivity.this.camera.release();
                                CreditCardCameraActivity.this.camera = null;

                                // Same branching as Skip, except that a record screen receives
                                // RESULT_OK.
                                if (!launchedFromRecord) {
                                    Intent intent = new Intent(CreditCardCameraActivity.this, NewRecordActivity.class);
                                    intent.putExtra("RECORD_TYPE_TITLE", getString(R.string.credit_card_str));
                                    intent.putExtra("RECORD_TYPE_ID", 7);
                                    intent.putExtra("RECORD_DEFAULT_ICON_NAME", "creditcard");
                                    startActivityForResult(intent, 126);
                                } else {
                                    setResult(RESULT_OK);
                                }

                                finish();
                                capturing = false;
                            }
                        }
                    });
                }
                break;

            default:
                return false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // The user wants to retake his Front photo
        if (currentSide == Constants.CC_PHOTO_SIDES.BACK) {
            // Going back to the front flips its thumbnail, clears the image 200 ms into the 400 ms
            // flip, and removes "CC_FRONT" so a stale photo isn't used.
            currentSide = Constants.CC_PHOTO_SIDES.FRONT;

            final ImageView view = (ImageView) findViewById(R.id.cc_front);
            YoYo.AnimationComposer composer = YoYo.with(Techniques.FlipInX);
            composer.duration(400);
            composer.playOn(view);

            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setImageBitmap(null);
                }
            }, 200);

            updateTitle();

            DataHolder holder = DataHolder.getInstance();
            if (holder.values.containsKey("CC_FRONT"))
                holder.values.remove("CC_FRONT");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is consumed; Up goes through onBackPressed, so it also steps back from
        // the back side to the front.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return true;
    }

    private void updateTitle() {
        // The title text changes 200 ms in, halfway through the 400 ms flip.
        final String title = currentSide == Constants.CC_PHOTO_SIDES.FRONT ? getString(R.string.cc_front_str) : getString(R.string.cc_back_str);

        mViewTitle.postDelayed(new Runnable() {
            @Override
            public void run() {
                mViewTitle.setText(title);
            }
        }, 200);

        YoYo.AnimationComposer composer = YoYo.with(Techniques.FlipInX);
        composer.duration(400);
        composer.playOn(mViewTitle);
    }
}
