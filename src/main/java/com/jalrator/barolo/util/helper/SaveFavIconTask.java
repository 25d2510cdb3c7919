/*
 * Downloads an icon on a background thread, saves it as a PNG and shows it in an image view.
 * doInBackground takes the icon address from params[0] but names the file after the domain of the
 * constructor's url. It returns the saved file's absolute path, or null when the storage
 * permission is missing, the download fails or the image cannot be decoded. onPostExecute then
 * runs on the main thread with that path and loads the file through Picasso.
 */
package com.jalrator.barolo.util.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;

import com.squareup.picasso.Picasso;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SaveFavIconTask
        extends AsyncTask<String, Void, String> {

    private Context context;
    private AppCompatImageView imageView;
    private String url;

    public SaveFavIconTask(Context context, AppCompatImageView imageView, String url) {
        this.context = context;
        this.imageView = imageView;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        File iconDir;

        // Without write permission the task returns null before any network access, so
        // onPostExecute leaves the view untouched.
        if (ContextCompat.checkSelfPermission(BaroloApplication.getInstance()
                .getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            LogUtil.logDebug("No WRITE_EXTERNAL_STORAGE permission.");
            return null;
        }

        InputStream in;
        Bitmap bitmap;
        try {
            String iconUrlStr = params[0];
            // An address with no "http" anywhere in it, such as a bare host and path, gets an
            // https scheme. One already containing "http" is used as it is.
            if(!iconUrlStr.contains("http")){
                iconUrlStr = "https://" + iconUrlStr;
            }

            URL iconUrl = new URL(iconUrlStr);
            HttpURLConnection connection = (HttpURLConnection) iconUrl.openConnection();

            // Half a second each for connecting and for reading; a slower server raises an
            // IOException and the task returns null.
            connection.setConnectTimeout(500);
            connection.setReadTimeout(500);

            connection.setDoInput(true);

            connection.connect();

            in = connection.getInputStream();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeStream(in, null, options);

            // A null result means the downloaded bytes were not a decodable image.
            if (bitmap == null || bitmap.getByteCount() == 0) {
                if (in != null) {
                    in.close();
                }
                return null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            String domain = Util.getDomain(url);

            // Only the first dot-separated label is kept, so a domain "a.b.c" is stored as
            // "a.png". Domains that share that first label share one file.
            if(domain.contains(".")){
                domain = domain.split("\\.")[0];
            }
            domain = domain + ".png";

            String storageDir;
            // Uses the app's private files directory, under the same subpath, when external
            // storage is unavailable.
            if(Util.isExternalStorageAvailable()) {
                storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSecure5/.icons/";
            }
            else{
                storageDir = context.getFilesDir().getAbsolutePath() + "/mSecure5/.icons/";
            }
            iconDir = new File(storageDir);
            if(!iconDir.exists()){
                iconDir.mkdirs();
            }

            File iconFile = new File(iconDir, domain);
            FileOutputStream out = new FileOutputStream(iconFile);
            try {
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                out.flush();
            }
            finally {
                out.close();
            }

            return iconFile.getAbsolutePath();

        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // Closes the download stream on every exit from the save block, including after a
            // successful save.
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception ignore) {

                }
            }
        }
    }

    @Override
    protected void onPostExecute(String filePath) {
        // The file is rechecked on disk, and a null view means nothing is shown.
        if (filePath != null && Util.fileExists(filePath) && imageView != null) {
            File file = new File(filePath);
            Picasso.with(context).load(file).into(imageView, null);
        }
    }

}
