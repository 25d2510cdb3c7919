/*
 * Shows an encrypted PDF. It decrypts the file into a temporary copy in the cache directory and
 * loads that copy into the PDF view at the current page. Page changes are tracked so the page can
 * be saved and restored across recreation, and a restore reloads the view at the saved page. The
 * temporary copy is deleted when the activity stops or the user presses back.
 */
package com.jalrator.barolo.viewer;

import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.ParentActivity;
import com.jalrator.barolo.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PDF viewer activity to preview existing pdf notes
 */

public class PDFViewerActivity extends ParentActivity {

    private static final String TAG = "PDFViewerActivity";

    @BindView(R.id.pdf_viewer)
    PDFView mPdfView;

    private String pdfPath;

    /**
     * The same key is used to save and to restore the page number.
     */
    private final String currentPageKey = "CURRENT_PAGE";

    private File pdfFile = null;

    private int currentPage;

    public PDFViewerActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        ButterKnife.bind(this);
        // The starting page, used unless a restored value replaces it.
        currentPage = 1;
        if(getIntent() != null)
        {
            pdfPath = getIntent().getStringExtra("PDF_FILE_PATH");
            if(pdfPath != null)
            {
                // Null when decryption or writing fails; updateOrientation then returns without
                // loading anything.
                pdfFile = writeTempFile(pdfPath);
                updateOrientation();
            }

        }
    }

    /**
     * Loads the view from pdfFile, opening it at currentPage, and keeps currentPage in step with
     * the pages the user views.
     */
    private void updateOrientation()
    {
        if(pdfFile == null)
            return;
        PDFView.Configurator configurator = mPdfView.fromFile(pdfFile);
        configurator.defaultPage(currentPage);
        configurator.onPageChange(new OnPageChangeListener() {
            @Override
            public final void onPageChanged(int page, int pageCount) {
                // Kept current so onSaveInstanceState stores the page being viewed.
                currentPage = page;
            }
        });
        configurator.load();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved before super so both values are in the bundle that a later restore receives.
        outState.putInt(currentPageKey, currentPage);
        outState.putString("PDF_FILE_PATH", pdfPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentPage = savedInstanceState.getInt(currentPageKey);
        pdfPath = savedInstanceState.getString("PDF_FILE_PATH");
        // Runs after onCreate on recreation, so this reload at the restored page replaces the
        // earlier load at page 1.
        updateOrientation();
    }

    /**
     * Returns null when no bytes are read or the temporary file cannot be created or written.
     */
    private File writeTempFile(String encryptedPath) {
        byte[] bytes = Util.readAndDecryptFile(encryptedPath,
                Util.getHeuristicsPrefix(this));
        // This becomes only the prefix; with a null suffix, createTempFile adds random characters
        // and ends the name in .tmp.
        String fileName = System.currentTimeMillis() + ".pdf";
        File file = null;
        FileOutputStream fos = null;
        if(bytes != null) {


            try {
                file = File.createTempFile(fileName, null, getCacheDir());
                fos = new FileOutputStream(file);
                fos.write(bytes);
                fos.flush();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Removes a partly written file, so the caller gets either a complete copy or
                // null.
                if(file != null)
                    file.delete();
                file = null;
            } finally {
                // The stream is closed whether or not the write succeeded; a failure to close is
                // only logged.
                if(fos != null)
                {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }

        return file;
    }

    @Override
    protected void onStop() {
        // Removes the decrypted copy whenever the activity stops being visible.
        deletePdfFile();
        super.onStop();
    }

    private void deletePdfFile() {
        if(pdfFile != null && pdfFile.exists())
            pdfFile.delete();
    }

    @Override
    public void onBackPressed() {
        // Also removes the copy when the user leaves with back.
        deletePdfFile();
        super.onBackPressed();
    }
}
