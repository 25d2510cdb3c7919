/*
 * Shows the user's own icons in a five-column grid, lets them add one from the gallery or the
 * camera, and removes selected ones through a contextual action mode. On view creation the stored
 * icons are read from LocalIconRepo and added to a CustomIconAdapter, which is given the selection
 * tracker and the action-mode callback. Adding runs from the add button through a source dialog
 * and a Dexter permission check to an activity started for result, with code 1231 for the gallery
 * or 1232 for the camera. onActivityResult routes a successful result to handlePickedImage, which
 * makes a 250x250 thumbnail, writes it as a PNG through saveBitmap, records it in LocalIconRepo
 * and appends it to the grid. cameraFilePath is the state shared between launching the camera and
 * handling its result, and it is null again after every camera result.
 */
package com.jalrator.barolo.records.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalIcon;
import com.jalrator.barolo.localdb.repo.LocalIconRepo;
import com.jalrator.barolo.records.adapter.icon.CustomIconAdapter;
import com.jalrator.barolo.records.icon.IconPickActivity;
import com.jalrator.barolo.records.model.Icon;
import com.jalrator.barolo.records.model.cloud.CustomIcon;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.ImageUtil;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CustomIconTabFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = IconTabFragment.class.getSimpleName();

    private ArrayList<Icon> icons;
    private CustomIconAdapter adapter;

    private LinearLayout emptyContainer;
    private FloatingActionButton newIconButton;
    private RecyclerView recyclerView;
    FrameLayout iconTabContainer;

    /**
     * Target bound for the downscaled decode, so a large photo is decoded at reduced size before
     * being cropped to the 250x250 thumbnail, keeping memory use down.
     */
    private final int imageSize = 512;

    /**
     * Holds the selected grid positions; the same tracker goes to the adapter and to the
     * action-mode callback, which reads the positions to remove.
     */
    private MultiSelector selectionTracker = new MultiSelector();
    /**
     * Set when the action mode is created so onActionItemClicked can finish it after removal.
     */
    public ActionMode actionMode;
    // Contextual action mode for removing the selected custom icons
    private ActionMode.Callback actionModeCallback = new ModalMultiSelectorCallback(selectionTracker) {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            super.onCreateActionMode(mode, menu);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.pick_icon_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_remove_icon:
                    IconPickActivity activity = (IconPickActivity) getActivity();
                    List<Integer> selected = selectionTracker.getSelectedPositions();
                    // Positions are handled from highest to lowest so each removal leaves the
                    // lower ones still to do unchanged: with [2, 5] selected, 5 goes first;
                    // removing 2 first would shift the old 5 to 4.
                    Collections.sort(selected, Collections.reverseOrder());
                    int failCount = 0;
                    for (int i : selected) {
                        // When the position being removed equals the activity's initialIconId, the
                        // activity is told to show its placeholder instead.
                        if (activity.initialIconId == i){
                            activity.showPlaceholderIcon();
                        }
                        // A position at or past the adapter's item count yields null and is
                        // skipped, and only icons flagged custom are deleted.
                        Icon icon = i < adapter.getItemCount() ? adapter.icons.get(i) : null;
                        if (icon!=null && icon.custom){
                            LocalIconRepo repo = new LocalIconRepo();
                            // A false result keeps both the file and the grid item and counts
                            // toward the toast below.
                            if (repo.deleteIconIfUnused(icon.name)){
                                // subtitle holds the icon's absolute file path, set both in
                                // loadIcons and in handlePickedImage, so this deletes the stored
                                // PNG.
                                Util.deleteFile(icon.subtitle);
                                adapter.icons.remove(i);
                                adapter.notifyItemRemoved(i);
                            } else {
                                failCount++;
                            }
                        }
                    }
                    if (failCount != 0){
                        // The count of icons that were kept is formatted into the message, so
                        // three refusals give a message built with 3.
                        Toast.makeText(getActivity(), String.format(getString(R.string.used_icons_str), failCount), Toast.LENGTH_SHORT).show();
                    }
                    // Selections are cleared before finishing so the next action mode starts with
                    // nothing selected.
                    selectionTracker.clearSelections();
                    actionMode.finish();
                    return true;
                default:
                    return false;
            }
        }
    };

    public static CustomIconTabFragment newInstance() {
        return new CustomIconTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance, and with it cameraFilePath, across configuration changes such as a
        // rotation while the camera app is open.
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.icons_custom_tab_content, container, false);

        // Each new view gets a fresh list and adapter, then loadIcons fills them from the
        // repository, so entries from an earlier view are not carried over.
        icons = new ArrayList<>();
        adapter = new CustomIconAdapter(getActivity(), this, icons, selectionTracker, actionModeCallback);
        emptyContainer = v.findViewById(R.id.empty_container);
        // Shown by default; loadIcons decides whether it stays visible.
        emptyContainer.setVisibility(View.VISIBLE);

        iconTabContainer = v.findViewById(R.id.icon_tab_container);

        recyclerView = (RecyclerView) v.findViewById(R.id.icons_grid);
        // Fixed at five columns, unlike the width-based count in IconTabFragment.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 5, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        FadeInAnimator itemAnimator = new FadeInAnimator();
        itemAnimator.setAddDuration(200);
        itemAnimator.setRemoveDuration(200);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);

        newIconButton = v.findViewById(R.id.new_custom_icon);
        VectorDrawableCompat plusDrawable = VectorDrawableCompat.create(getResources(), R.drawable.plus, getActivity().getTheme());
        plusDrawable.setTint(getResources().getColor(android.R.color.white));
        newIconButton.setImageDrawable(plusDrawable);
        newIconButton.setOnClickListener(this);

        loadIcons();
        return v;
    }

    /**
     * Wraps each stored icon as a custom Icon named by its file name, with its resolved path as
     * subtitle, and hides the empty-state view when at least one exists.
     */
    private void loadIcons() {
        LocalIconRepo repo = new LocalIconRepo();
        List<LocalIcon> localIcons = repo.getAllIcons();
        if (localIcons.size() > 0){
            for (LocalIcon icon : localIcons){
                Icon customIcon = new Icon(icon.getFileName(), true);
                customIcon.subtitle = icon.getFilePath(getActivity());
                adapter.addIcon(customIcon);
            }
            emptyContainer.setVisibility(View.GONE);
        }else{
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.new_custom_icon){
            // The positive button takes the gallery route and the negative button the camera
            // route; each asks for its own permission first.
            new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                    .setTitle(R.string.select_src_str)
                    .setMessage(R.string.new_custom_icon_desc)
                    .setPositiveButton(R.string.gallery_str, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking from the gallery needs READ_EXTERNAL_STORAGE; once granted,
                            // an ACTION_PICK on MediaStore images is started with request code
                            // 1231.
                            Dexter.withActivity(getActivity())
                                    .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                            Intent i = new Intent( Intent.ACTION_PICK,
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                            startActivityForResult(i, 1231);
                                        }
                                        // On denial a long snackbar explains why and offers an
                                        // action that opens the app settings.
                                        @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                            Snackbar snackbar = Snackbar.make(iconTabContainer, R.string.rationale_wes_record, Snackbar.LENGTH_LONG);
                                            snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
                                            snackbar.setAction(R.string.settings_str, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Util.openAppSettings();
                                                    snackbar.dismiss();
                                                }
                                            });
                                            snackbar.show();
                                        }
                                        @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                                            // Continues straight to the system prompt without
                                            // showing a separate rationale.
                                            token.continuePermissionRequest();
                                        }
                                    }).check();
                        }
                    })
                    .setNegativeButton(R.string.camera_str, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Dexter.withActivity(getActivity())
                                    .withPermission(Manifest.permission.CAMERA)
                                    .withListener(new PermissionListener() {
                                        @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                            Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                            // If no app can take pictures, nothing is launched and
                                            // no temp file is made.
                                            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                                File photoFile = null;
                                                try {
                                                    // The timestamp gives a readable prefix, and
                                                    // createTempFile adds its own unique part, so two
                                                    // captures in the same second still get different
                                                    // files.
                                                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                                    String imageFileName = "JPEG_" + timeStamp + "_";
                                                    File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                                    photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);

                                                    // Stored with a "file:" prefix; every reader strips
                                                    // it with replace before building a File.
                                                    cameraFilePath = "file:" + photoFile.getAbsolutePath();

                                                    // The camera app is given a FileProvider content URI
                                                    // rather than a raw path; the authority string must
                                                    // match a provider declared with it.
                                                    Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.jalrator.barolo.provider", photoFile);

                                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                                    startActivityForResult(takePictureIntent, 1232);
                                                } catch (IOException ex) {
                                                    LogUtil.logDebug(ex.getMessage());
                                                    Toast.makeText(getActivity(), getString(R.string.err_camera_capture), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                        @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                            Snackbar snackbar = Snackbar.make(iconTabContainer, R.string.rationale_camera, Snackbar.LENGTH_LONG);
                                            snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
                                            snackbar.setAction(R.string.settings_str, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Util.openAppSettings();
                                                    snackbar.dismiss();
                                                }
                                            });
                                            snackbar.show();
                                        }
                                        @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                                            token.continuePermissionRequest();
                                        }
                                    }).check();
                        }
                    }).show();
        }
    }

    /**
     * Non-null only between launching the camera and handling its result, and names the temp file
     * the camera writes into.
     */
    String cameraFilePath = null;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful capture is only processed if the temp path is still known; otherwise the
        // user sees a toast.
        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == 1232){
            if (cameraFilePath != null){
                handlePickedImage(data, true);
            }else{
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1232){
            // A capture that did not complete leaves an empty temp file, which is removed here.
            if (cameraFilePath != null){
                new File(cameraFilePath.replace("file:", "")).delete();
                cameraFilePath = null;
            }
        } else if (resultCode == AppCompatActivity.RESULT_OK && requestCode == 1231){
            if (data!=null){
                handlePickedImage(data, false);
            }else{
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handlePickedImage(Intent data, boolean isCamera){
        String savedFilePath = null;
        if (!isCamera){
            Uri photoUri = data.getData();
            // The gallery image is decoded scaled toward 512x512, then center-cropped to 250x250;
            // OPTIONS_RECYCLE_INPUT frees the larger bitmap once the thumbnail exists.
            Bitmap bitmap = ImageUtil.decodeScaledFromUri(getActivity(), photoUri, imageSize, imageSize);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            savedFilePath = saveBitmap(bitmap);
        }else{
            if (cameraFilePath != null) {
                File file = new File(cameraFilePath.replace("file:", ""));
                if (file.exists()){
                    try {
                        String filePath = cameraFilePath.replace("file:", "");

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // First pass reads only the image dimensions without allocating pixels, so
                        // the sample size can be chosen before the real decode.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, options);
                        options.inSampleSize = ImageUtil.computeInSampleSize(options, imageSize, imageSize);
                        options.inJustDecodeBounds = false;

                        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                        // Orientation is read from the file's EXIF data because the decoded bitmap
                        // is not rotated to match it.
                        ExifInterface exif = new ExifInterface(filePath);
                        String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                        // A missing orientation tag counts as normal, giving a rotation of 0.
                        int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

                        // ROTATE_90 maps to 90 degrees, ROTATE_180 to 180 and ROTATE_270 to 270;
                        // any other value, including the flip orientations, leaves 0.
                        int rotationAngle = 0;
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

                        Matrix matrix = new Matrix();
                        // The rotation is about the bitmap's centre, and createBitmap applies it
                        // with filtering on.
                        matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
                        // The rotated bitmap is then cropped to 250x250 the same way as a gallery
                        // image.
                        rotatedBitmap = ThumbnailUtils.extractThumbnail(rotatedBitmap, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        savedFilePath = saveBitmap(rotatedBitmap);
                    }catch (IOException e){
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getString(R.string.err_camera_capture), Toast.LENGTH_SHORT).show();
                    }finally {
                        // The temp capture is deleted whether decoding worked or threw; only the
                        // saved PNG copy is kept.
                        file.delete();
                    }
                }else{
                    Toast.makeText(getActivity(), getString(R.string.err_camera_capture), Toast.LENGTH_SHORT).show();
                }
                // Cleared so a later result cannot point at the deleted temp file.
                cameraFilePath = null;
            }
        }

        // savedFilePath stays null when saving failed or decoding threw, and then nothing is
        // recorded or shown.
        if (savedFilePath != null){
            String savedFileName = Util.getFileName(savedFilePath);
            // The record holds only the file name and the current Parse user, and is stored
            // through LocalIconRepo.
            CustomIcon objLocalIcon = new CustomIcon();
            objLocalIcon.put("customIconFileName", savedFileName);
            objLocalIcon.put("user", ParseUser.getCurrentUser());

            LocalIconRepo repo = new LocalIconRepo();
            repo.saveIcon(objLocalIcon);

            // The new grid entry has the same name and path shape as those made in loadIcons, so
            // the removal code treats it the same way.
            Icon customIcon = new Icon(savedFileName, true);
            customIcon.subtitle = savedFilePath;
            adapter.addIcon(customIcon);
            emptyContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the bitmap into the app's internal files directory under mSecure5/custom_icons as mc_
     * plus a generated id plus .png, and returns its absolute path, or null if writing fails. The
     * bitmap is recycled in every case, so callers must not use it afterwards.
     */
    private String saveBitmap(Bitmap bitmap){
        String baseDir = getActivity().getFilesDir().getAbsolutePath();
        File dir = new File(baseDir + "/mSecure5/custom_icons/");
        if (!dir.exists()){
            // Creates any missing parent folders on first use.
            dir.mkdirs();
        }
        // Create a media file name
        String destFileName = "mc_" + Util.generateUniqueId() + ".png";
        File destFile = new File(dir, destFileName);
        // A file that already has the chosen name is removed before writing.
        if (destFile.exists()){
            destFile.delete();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destFile);
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return destFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if (out != null){
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // Frees the bitmap's pixels once it is written, or once writing has failed.
            if(bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
        return null;
    }

}
