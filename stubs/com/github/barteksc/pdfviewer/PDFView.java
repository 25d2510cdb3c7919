// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc; it renders through PdfiumAndroid's native code).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a PDF file's name and page count instead of rendering its pages. Pages are counted as the
 * document's "/Type /Page" objects.
 */
public class PDFView extends RelativeLayout {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final TextView text;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private int defaultPage = 1;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        /** Reads the file and shows its name and page count; an unreadable file shows its name only. */
        public void load() {
            int pageCount = 0;
            if (file != null) {
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[(int) file.length()];
                    int read = 0;
                    for (int n; read < buffer.length && (n = in.read(buffer, read, buffer.length - read)) > 0; )
                        read += n;
                    Matcher matcher = PAGE.matcher(new String(buffer, 0, read, StandardCharsets.ISO_8859_1));
                    while (matcher.find())
                        pageCount++;
                } catch (IOException e) {
                    pageCount = 0;
                }
            }
            String name = file == null ? "" : file.getName();
            text.setText(pageCount > 0 ? name + "\n" + pageCount + " pages" : name);
            if (onPageChangeListener != null && pageCount > 0)
                onPageChangeListener.onPageChanged(Math.min(defaultPage, pageCount), pageCount);
        }
    }
}
