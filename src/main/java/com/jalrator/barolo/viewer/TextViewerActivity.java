/*
 * Shows a text file named by the launching intent and lets the user export it to a document they
 * pick. Both onCreate and onRestoreInstanceState read the path and display name and then call
 * setupContent. setupContent sets the title and, when a path exists, reads the file on a one-shot
 * background thread. The text is decoded as UTF-8, kept in the text field and posted to the main
 * thread for display. Export does nothing until that field is non-empty; after that, the picked
 * document gets the same text encoded again as UTF-8.
 */
package com.jalrator.barolo.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.BackupFolderUtil;
import com.jalrator.barolo.util.FileUtils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import databinding.TextViewerBinding;

import base.BaseActivity;

public class TextViewerActivity extends BaseActivity {
    TextViewerBinding binding;
    private String text;
    String textPath;
    String originalFileName;

    /**
     * Runs with the document picker's result intent and writes the loaded text to the chosen URI.
     * A toast reports success or failure, and nothing is written or shown when the text is null or
     * empty.
     */
    private void saveTextToFile(Intent intent) {
        if(!TextUtils.isEmpty(text)) {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            String msg = "File has not saved.";
            if(BackupFolderUtil.writeBytesToUri(this, intent.getData(), data)) {
                msg = "File has saved successfully.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void setupContent() {
        if(!TextUtils.isEmpty(originalFileName)) {
            binding.toolbarTitle.setText(originalFileName);
        } else {
            binding.toolbarTitle.setText("Text file");
        }
        // Loading starts whenever a path is present, with or without a file name.
        if(textPath != null) {
            // Each call creates its own executor. Calling shutdown right after execute still lets
            // the queued read finish, after which the thread ends. setupContent can run from both
            // onCreate and onRestoreInstanceState, and each run starts its own read.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> loadTextFile());
            executor.shutdown();
        }
    }

    private void showText() {
        binding.textContent.setText(text);
        // The progress bar is hidden only once text has been set, so it stays visible for the
        // whole background read.
        binding.progressBar.setVisibility(View.GONE);
    }

    // Runs on a background thread; the result is shown on the main thread.
    private void loadTextFile() {
        text = readTextFile(textPath);

        // Views may only be touched on the main thread, so showText is posted to the main looper
        // instead of being called here.
        new Handler(Looper.getMainLooper()).post(() -> {
            showText();
        });
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; malformed byte sequences become
     * replacement characters instead of throwing.
     */
    public String readTextFile(String fileName) {
        byte[] bytes = FileUtils.readFileBytes(fileName);
        String text =  new String(bytes, StandardCharsets.UTF_8);
        return text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = TextViewerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.t(true);
            actionBar.w(false);
            actionBar.x(0);
        }

        if(getIntent() != null) {
            // These are the same keys that onSaveInstanceState writes, so a path can come from
            // either the intent or the saved state.
            textPath = getIntent().getStringExtra("TEXT_PATH");
            originalFileName = getIntent().getStringExtra("originalFileName");
        }

        setupContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.export_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.export_attachment) {
            // A tap before the background read has finished does nothing, because the text is
            // still null.
            if(!TextUtils.isEmpty(text)) {
                final Intent pickerIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                pickerIntent.setType("application/text");
                // The picker suggests the original file name as the new document's title.
                pickerIntent.putExtra(Intent.EXTRA_TITLE, originalFileName);
                activityLauncher.launchForData(pickerIntent, intent -> saveTextToFile(intent));
            }
        }
        // Every item, export included, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // On re-creation, the path comes from the saved bundle but the display name comes from the
        // launching intent again. setupContent then reads the file anew, because the text itself
        // is never saved.
        textPath = savedInstanceState.getString("TEXT_PATH");
        originalFileName = getIntent().getStringExtra("originalFileName");

        setupContent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("TEXT_PATH", textPath);
        outState.putString("originalFileName", originalFileName);
        super.onSaveInstanceState(outState);
    }
}
