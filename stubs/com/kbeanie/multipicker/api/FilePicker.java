// Stand-in for the kbeanie multipicker FilePicker (not served on Maven Central): the members the app calls.
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks files through the system document picker (request code 7555) and copies each chosen file
 * into the cache folder, so the callback gets a readable local path.
 */
public class FilePicker {
    public static final int PICK_FILE = 7555;

    private final Activity activity;
    private String mimeType = "*/*";
    private boolean allowMultiple;
    private FilePickerCallback callback;

    public FilePicker(Activity activity) {
        this.activity = activity;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setFilePickerCallback(FilePickerCallback callback) {
        this.callback = callback;
    }

    public void allowMultiple() {
        this.allowMultiple = true;
    }

    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        activity.startActivityForResult(intent, PICK_FILE);
    }

    public void submit(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        List<ChosenFile> files = new ArrayList<>();
        for (Uri uri : uris) {
            ChosenFile file = copyToCache(uri);
            if (file != null) files.add(file);
        }
        if (callback != null) callback.onFilesChosen(files);
    }

    private ChosenFile copyToCache(Uri uri) {
        String name = displayName(uri);
        File dir = new File(activity.getCacheDir(), "picked_files");
        dir.mkdirs();
        File target = new File(dir, System.currentTimeMillis() + "_" + name);
        try (InputStream in = "file".equals(uri.getScheme()) ? new java.io.FileInputStream(uri.getPath())
                : activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        } catch (Exception e) {
            return null;
        }
        ChosenFile file = new ChosenFile();
        file.setDisplayName(name);
        file.setOriginalPath(target.getAbsolutePath());
        return file;
    }

    private String displayName(Uri uri) {
        if (!"file".equals(uri.getScheme())) {
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
            } catch (Exception ignored) {
            }
        }
        String last = uri.getLastPathSegment();
        return last == null ? "file" : new File(last).getName();
    }
}
